/*
 * Declares an empty public class with no fields, methods or behaviour.
 */
package jp.ne.telronor.voice;

public class DataBindingInfo {
}
