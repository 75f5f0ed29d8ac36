/*
 * Stand-in for the AIR runtime's FREExtension (the AIR runtime can't run here): the interface that
 * AIR finds in the extension and asks for contexts.
 */
package com.adobe.fre;

public interface FREExtension {
    FREContext createContext(String contextType);

    void dispose();

    void initialize();
}
