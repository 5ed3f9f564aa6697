/*
 * Holds one public integer constant, _all, fixed at zero, and nothing else.
 */
package jp.ne.telronor.voice;

// Viewのlayout.xmlで変数として指定された変数一覧.

public class BR {
  public static final int _all = 0;
}
