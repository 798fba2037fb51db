package com.prinevia.zdetection.db.model;

public class SelfSignedCertAddress {
    public Long _id;
}
