/*
 * Declares an empty final class with no members or behaviour.
 */
package com.dorvarex.girgir.personal;

public final class PersonalEntry {
}
