/*
 * Native extension entry point: every context request, whatever its type string, yields a new
 * TxwyContext, and the lifecycle hooks are empty.
 */
package com.soldevel.ane;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class TxwyExtension implements FREExtension { 

    @Override
    public FREContext createContext(String contextType) {
        return new TxwyContext();
    }

    @Override
    public void dispose() {}

    @Override
    public void initialize() {}

}
