// Stand-in for the Adobe AIR runtime's extension function type; on a device the runtime provides it.
package com.adobe.fre;

public interface FREFunction {
    FREObject call(FREContext context, FREObject[] args);
}
