/*
 * The extension's one context: ActionScript reaches every SDK call through the function named
 * "TxwyFunc".
 */
package com.soldevel.ane;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.soldevel.func.TxwyFunc;

import java.util.HashMap;
import java.util.Map;

public class TxwyContext extends FREContext {

    @Override
    public Map<String, FREFunction> getFunctions() {
        Map<String, FREFunction> functions = new HashMap<>();
        functions.put("TxwyFunc", new TxwyFunc());
        return functions;
    }

    @Override
    public void dispose() {}
}
