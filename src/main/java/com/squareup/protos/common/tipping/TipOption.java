package com.squareup.protos.common.tipping;

import com.squareup.protos.common.Money;

/** A tip the buyer is offered: a percentage of the amount, or a fixed amount, as the server sends it. */
public final class TipOption {
  public final Money tip_money;
  public final Double percentage;

  public TipOption(Money tip_money, Double percentage) {
    this.tip_money = tip_money;
    this.percentage = percentage;
  }
}
