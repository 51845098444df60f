/*
 * Subclass that the base constructor pairs with the favorites factory.
 */
package com.renvevex.lime.contactdata;

public class FavoriteDataViewModel extends ContactDataViewModel {
}
