// Stand-in for the Adobe AIR runtime's native extension entry point; on a device the runtime provides it.
package com.adobe.fre;

public interface FREExtension {
    void initialize();

    FREContext createContext(String contextType);

    void dispose();
}
