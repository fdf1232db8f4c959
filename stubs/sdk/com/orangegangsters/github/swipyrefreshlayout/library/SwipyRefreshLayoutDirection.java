// Stand-in for the SwipyRefreshLayout library enum SwipyRefreshLayoutDirection (the library is
// not served).
package com.orangegangsters.github.swipyrefreshlayout.library;

public enum SwipyRefreshLayoutDirection {
    TOP, BOTTOM, BOTH
}
