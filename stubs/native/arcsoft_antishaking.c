/* Stand-in for libarcsoft_antishaking: it only has to load; the work is in libnative / libantishaking and the Java engine. */
