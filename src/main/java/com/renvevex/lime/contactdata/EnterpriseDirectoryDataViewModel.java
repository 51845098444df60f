/*
 * Subclass for which the base builds an enterprise directory list.
 */
package com.renvevex.lime.contactdata;

public class EnterpriseDirectoryDataViewModel extends ContactDataViewModel {
}
