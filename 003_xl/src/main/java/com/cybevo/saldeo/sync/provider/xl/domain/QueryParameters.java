/*
 * Names used as keys and values in provider parameter maps.
 */
package com.cybevo.saldeo.sync.provider.xl.domain;

public enum QueryParameters {

    ROOT_NAME_APPENDABLE,
    YES,
    NO;

}
