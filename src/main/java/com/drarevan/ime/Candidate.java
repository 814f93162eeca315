/*
 * Mutable holder for one candidate word with its pinyin, frequency and a selection flag, which
 * both constructors start as false.
 */
package com.drarevan.ime;

public final class Candidate {
    public String word;  
    public String pinyin;  
    public int frequency;  
    public boolean selected;  
    public Candidate(){
        this.selected = false;
    }
    
    public Candidate(String word, String pinyin, int frequency){
        this.word = word;
        this.pinyin = pinyin;
        this.frequency = frequency;
        this.selected = false;
    }
}
