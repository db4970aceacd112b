/* Stand-in for libcocos2dcpp.so, the engine and game in C++ (not part of this project). It is
 * empty: no Java class declares a native method, and the activities only load the library. */
