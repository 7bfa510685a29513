package com.squareup.checkoutflow.core.signature

import com.squareup.workflow.Workflow
import com.squareup.workflow.legacy.Screen

/** The signature step of a card payment: the buyer signs, and may pick a tip on the same screen. */
interface SignatureWorkflow : Workflow<SignatureProps, SignatureOutput, Screen<*, *>>
