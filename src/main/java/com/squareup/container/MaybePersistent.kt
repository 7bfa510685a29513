package com.squareup.container

/** A key whose screens the container may keep in a saved history. */
interface MaybePersistent
