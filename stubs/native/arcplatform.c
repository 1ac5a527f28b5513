/* Stand-in for libarcplatform: it only has to load; the work is in libnative / libantishaking and the Java engine. */
