package com.jalnetix.redbird.model;

/**
 * Carries one public boolean, send, with no behaviour of its own.
 */
public class JsonResult {
    public boolean send;
}
