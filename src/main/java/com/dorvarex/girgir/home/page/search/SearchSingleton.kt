/*
 * Declares an empty singleton object with no members or state.
 */
package com.dorvarex.girgir.home.page.search

object SearchSingleton
