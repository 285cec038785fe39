package com.platform.riskcontrol.sdk.core.anti;

/**
 * Declares no fields or methods, so it carries no behavior of its own.
 */
public class AntiPlaceholder {
   //do nothing
}
