/*
 * Serializable data holder whose public fields each have a getter and a setter. These read or
 * assign the field with no checks, so direct field access and the accessors behave the same.
 */
package com.galravia.voice;

import java.io.Serializable;

/**
 * Default Java serialization applies and no serialVersionUID is declared. Adding, removing or
 * retyping a field therefore changes the computed stream version and stops older serialized copies
 * from being read. The int fields default to 0 and the String fields to null until they are set.
 */
public class Shici implements Serializable {
    public String shici_content;
    public int shici_id;
    public String shici_img;
    public String shici_time;
    public String shici_title;
    public String shici_type;
    public String shici_year;
    public int user_id;
    public String user_logo;
    public String user_name;

    public String getShici_content() {
        return shici_content;
    }

    public int getShici_id() {
        return shici_id;
    }

    public String getShici_img() {
        return shici_img;
    }

    public String getShici_time() {
        return shici_time;
    }

    public String getShici_title() {
        return shici_title;
    }

    public String getShici_type() {
        return shici_type;
    }

    public String getShici_year() {
        return shici_year;
    }

    public int getUser_id() {
        return user_id;
    }

    public String getUser_logo() {
        return user_logo;
    }

    public String getUser_name() {
        return user_name;
    }

    public void setShici_content(String shici_content) {
        this.shici_content = shici_content;
    }

    public void setShici_id(int shici_id) {
        this.shici_id = shici_id;
    }

    public void setShici_img(String shici_img) {
        this.shici_img = shici_img;
    }

    public void setShici_time(String shici_time) {
        this.shici_time = shici_time;
    }

    public void setShici_title(String shici_title) {
        this.shici_title = shici_title;
    }

    public void setShici_type(String shici_type) {
        this.shici_type = shici_type;
    }

    public void setShici_year(String shici_year) {
        this.shici_year = shici_year;
    }

    public void setUser_id(int user_id) {
        this.user_id = user_id;
    }

    public void setUser_logo(String user_logo) {
        this.user_logo = user_logo;
    }

    public void setUser_name(String user_name) {
        this.user_name = user_name;
    }
}
