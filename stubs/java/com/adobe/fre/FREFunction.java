/*
 * Stand-in for the AIR runtime's FREFunction (the AIR runtime can't run here): a native function
 * that ActionScript calls through its context.
 */
package com.adobe.fre;

public interface FREFunction {
    FREObject call(FREContext context, FREObject[] args);
}
