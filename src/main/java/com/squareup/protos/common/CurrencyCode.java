package com.squareup.protos.common;

/** ISO 4217 currency codes of the server protocol. */
public enum CurrencyCode {
  USD
}
