/* Stand-in: an empty library under a name that MDHWR loads before libdhwr.so. */
