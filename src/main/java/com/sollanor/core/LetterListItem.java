/*
 * Header marker that ItemList inserts before each new first letter; toString gives the letter
 * shown.
 */
package com.sollanor.core;

public class LetterListItem {
	public String letter = "";
	
	public LetterListItem() { }
	
	public LetterListItem(String val) {
		letter = val;
	}
	
	@Override
    public String toString() {
        return letter;
    }	
}
