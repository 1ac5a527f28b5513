// Stand-in for the vendor's media-server control point callback (not available): only the data
// classes that UPnPBridge holds.
package com.arcsoft.dlnalibs.api;

public interface MSCPCallback {
	public static class DataOnDirContentUpdated {
	}

	public static class DataOnServerAdded {
	}

	public static class DataOnServerRemoved {
	}

	public static class DataOnServerGetProtocolInfo {
	}
}
