package com.renneza.module.myps.model.basic;

import java.util.ArrayList;

/**
 * A license key of the user's, with its product, edition and the devices it is activated on.
 */
public class License {
    private String shortKey;
    private String expireDate;
    private boolean lifetime;
    private int keyValue;
    private Edition edition;
    private Product product;
    private ArrayList<CheckActivation> activations = new ArrayList<>();

    public String getShortKey() {
        return shortKey;
    }

    public String getExpireDate() {
        return expireDate;
    }

    public boolean isLifetime() {
        return lifetime;
    }

    /** How many devices the key may be activated on. */
    public int getKeyValue() {
        return keyValue;
    }

    public Edition getEdition() {
        return edition;
    }

    public Product getProduct() {
        return product;
    }

    public ArrayList<CheckActivation> getActivations() {
        return activations;
    }

    public static class Edition {
        private String name;

        public String getName() {
            return name;
        }
    }

    public static class Product {
        private String title;
        private String imageUrl;

        public String getTitle() {
            return title;
        }

        public String getImageUrl() {
            return imageUrl;
        }
    }
}
