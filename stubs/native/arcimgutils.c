/* Stand-in for libarcimgutils: it only has to load; the work is in libnative / libantishaking and the Java engine. */
