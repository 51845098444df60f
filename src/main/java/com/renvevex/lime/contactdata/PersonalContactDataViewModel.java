/*
 * Subclass for which the base picks the personal contact factory.
 */
package com.renvevex.lime.contactdata;

public class PersonalContactDataViewModel extends ContactDataViewModel {
}
