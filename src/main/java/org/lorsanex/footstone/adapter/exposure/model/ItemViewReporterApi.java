package org.lorsanex.footstone.adapter.exposure.model;

/**
 * Reports which rows of a list are shown. Made by ItemViewReporterFactory.
 */
public interface ItemViewReporterApi {
}
