/*
 * Declares an empty public class with no fields or methods.
 */
package com.brivirex.gpa.commons;

public class SearchUsersOID {
}
