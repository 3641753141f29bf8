/*
 * The site's route hosts, the main host first and then its alternates. MainActivity begins a
 * sequence from the host it is loading and asks for the next host each time a load fails there,
 * until every other host has been tried.
 */
package com.nornerix.cinema;

final class SiteRoutes {
    /**
     * MAIN_HOST first; alternates follow in the order they are tried.
     */
    private static final String[] HOSTS = {"cinema.example", "cinema2.example", "cinema3.example"};
    /**
     * Index of the host passed to begin; next walks the list from here.
     */
    private int begun;
    /**
     * How many hosts next has given since begin.
     */
    private int given;

    static boolean contains(String host) {
        return indexOf(host) >= 0;
    }

    private static int indexOf(String host) {
        // Uri.getHost keeps the case that was typed, so hosts compare ignoring case.
        for (int index = 0; index < HOSTS.length; index++)
            if (HOSTS[index].equalsIgnoreCase(host)) return index;
        return -1;
    }

    void begin(String host) {
        // An unknown host starts from the main host.
        begun = Math.max(indexOf(host), 0);
        given = 0;
    }

    String next() {
        // Wraps round to the list's start and stops before coming back to the begun host.
        if (given >= HOSTS.length - 1) return null;
        given++;
        return HOSTS[(begun + given) % HOSTS.length];
    }

    boolean switched() {
        return given > 0;
    }
}
