package com.calderix;

import java.util.ArrayList;

class Contact {
    public String lookup;

    public String[] numbers;
    public String[] hashes;
    public String[] e164s;
    public String[] emails;

    /**
     * Each list starts empty per instance, while the array fields above stay null until assigned.
     */
    public ArrayList<String> numbersList = new ArrayList<String>();
    public ArrayList<String> hashesList = new ArrayList<String>();
    public ArrayList<String> e164sList = new ArrayList<String>();
    public ArrayList<String> emailsList = new ArrayList<String>();

    public String name;
}
