package com.squareup.protos.common;

import java.util.Objects;

/** An amount in the currency's smallest unit, as the server protocol carries it (serializable, for parcelled states). */
public final class Money implements java.io.Serializable {
  public final Long amount;
  public final CurrencyCode currency_code;

  public Money(Long amount, CurrencyCode currency_code) {
    this.amount = amount;
    this.currency_code = currency_code;
  }

  @Override public boolean equals(Object other) {
    return other instanceof Money
        && Objects.equals(amount, ((Money) other).amount)
        && currency_code == ((Money) other).currency_code;
  }

  @Override public int hashCode() {
    return Objects.hash(amount, currency_code);
  }

  @Override public String toString() {
    return "Money{amount=" + amount + ", currency_code=" + currency_code + "}";
  }
}
