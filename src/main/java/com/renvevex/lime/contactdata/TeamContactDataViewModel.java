/*
 * Subclass for which the base picks the team contact factory.
 */
package com.renvevex.lime.contactdata;

public class TeamContactDataViewModel extends ContactDataViewModel {
}
