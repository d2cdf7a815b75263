package com.fenvirix.app.model;

/**
 * A movie category; its English name is what Movie.getCategory() holds. Same fields as Category.
 */
public class MovieCategory extends Category {
}
