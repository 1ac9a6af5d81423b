/*
 * A mutable result that TubeTask fills: items starts empty rather than null, while code and values
 * stay 0 and null until set.
 */
package cn.egame.terminal.sdk.pay.tv.task;

import java.util.ArrayList;

/**
 * What TubeTask parsed from one answer: the code, the model objects and the scalar values.
 */
public final class TubeResult
{
  public int code;
  public ArrayList items = new ArrayList();
  public String[] values;

  public TubeResult(TubeTask task) {
  }
}
