/*
 * Declares a final public class in this package with no members.
 */
package com.selrarel.speech_eval_sdk;

public final class SpeechEvalBackport {
}
