/*
 * Decides per request whether a path skips login, CSRF or datastore checks, using fixed path sets.
 * canonicalPath joins URI segments into one string first, since the sets match exactly and
 * case-sensitively.
 */
package com.adobe.pms.filter;

import javax.ws.rs.core.PathSegment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class RequestAccessPolicy {
    private final Set<String> publicPaths = new HashSet<>(Arrays.asList("/user/login", "/user/logout", "/settings/logintype"));
    private final Set<String> csrfExemptPaths = new HashSet<>(Arrays.asList("/instance/thread-dump-export", "/code-profiler/export-result"));
    private final Set<String> datastoreCheckExemptPaths =
            new HashSet<>(Arrays.asList("/user/login", "/user/status", "/settings/discovery/multimonitor/status", "/settings/reset-pmt"));

    boolean isPublic(String resourcePath) {
        return publicPaths.contains(resourcePath);
    }

    /**
     * Needs both GET, in any letter case, and a listed path; other methods on these paths are
     * still checked.
     */
    boolean isCsrfExempt(String httpMethod, String resourcePath) {
        return "GET".equalsIgnoreCase(httpMethod) && csrfExemptPaths.contains(resourcePath);
    }

    boolean isDatastoreCheckExempt(String resourcePath) {
        return datastoreCheckExemptPaths.contains(resourcePath);
    }

    String canonicalPath(List<PathSegment> pathSegments) {
        if (pathSegments == null || pathSegments.isEmpty()) {
            return "/";
        }

        StringBuilder builder = new StringBuilder();
        for (PathSegment segment : pathSegments) {
            String segmentPath = segment.getPath();
            // Skips empty segments, so doubled or trailing slashes still yield, for example,
            // /user/login.
            if (segmentPath == null || segmentPath.isEmpty()) {
                continue;
            }

            builder.append('/').append(segmentPath);
        }

        // All-empty segments give "/", as a null or empty list does.
        return builder.length() == 0 ? "/" : builder.toString();
    }
}
