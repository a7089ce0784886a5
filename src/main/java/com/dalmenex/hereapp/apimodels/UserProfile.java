/*
 * Declares an empty class with no fields or methods.
 */
package com.dalmenex.hereapp.apimodels;

public class UserProfile {
}
