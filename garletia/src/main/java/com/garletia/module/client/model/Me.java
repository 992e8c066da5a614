package com.garletia.module.client.model;

/**
 * The signed-in organization client: its user and the user's organization.
 */
public class Me {
    private User user;

    public User getUser() {
        return user;
    }

    public static class User {
        private Organization organization;

        public Organization getOrganization() {
            return organization;
        }
    }

    public static class Organization {
        private String id;

        public String getId() {
            return id;
        }
    }
}
