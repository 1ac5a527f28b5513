/* Stand-in for the vendor's DMC (UPnP control point) library that PushToCtrlApp loads: the stack
 * itself is the pure-Java com.arcsoft.dlnalibs.api.UPnP of stubs/, so this library is empty. */
