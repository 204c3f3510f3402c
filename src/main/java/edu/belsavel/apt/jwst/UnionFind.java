/*
 * Groups values into disjoint sets, using one map from each element to its parent and one from
 * each root to its rank. Elements join lazily the first time they reach makeSet, find or union.
 * getConnectedComponents maps every known element to its whole group. Grouping relies on the
 * equals and hashCode of T.
 */
package edu.belsavel.apt.jwst;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

class UnionFind<T> {
    private final Map<T, T> parent = new HashMap<>();
    private final Map<T, Integer> rank = new HashMap<>();

    public UnionFind() {}

    public void makeSet(T elem) {
        if (!parent.containsKey(elem)) {
            parent.put(elem, elem);
            rank.put(elem, 0);
        }
    }

    public T find(T elem) {
        makeSet(elem);
        // Recurses up to the root, then points the element straight at it so later finds take one
        // step. Union by rank keeps these chains short.
        if (!parent.get(elem).equals(elem)) {
            parent.put(elem, find(parent.get(elem))); // Path compression
        }
        return parent.get(elem);
    }

    public void union(T elem1, T elem2) {
        T root1 = find(elem1);
        T root2 = find(elem2);

        if (!root1.equals(root2)) {
            // Union by rank
            int rank1 = rank.get(root1);
            int rank2 = rank.get(root2);
            // The root with the lower rank goes under the other one. With equal ranks, for example
            // 0 and 0, root2 goes under root1 and root1's rank rises to 1.
            if (rank1 < rank2) {
                parent.put(root1, root2);
            } else if (rank1 > rank2) {
                parent.put(root2, root1);
            } else {
                parent.put(root2, root1);
                rank.put(root1, rank1 + 1);
            }
        }
    }

    public Map<T, Set<T>> getConnectedComponents() {
        Map<T, Set<T>> components = new HashMap<>();
        for (T elem : parent.keySet()) {
            // Calling find here only replaces values for keys that already exist, which is not a
            // structural change to the HashMap, so the keySet iteration does not fail.
            T root = find(elem);
            components.computeIfAbsent(root, k -> new HashSet<>()).add(elem);
        }

        // Map every element to the full set of its component, itself included
        Map<T, Set<T>> result = new HashMap<>();
        for (Set<T> component : components.values()) {
            for (T elem : component) {
                // Each element gets its own copy of its group. For example, after union(a, b) and
                // makeSet(c), the result is a→{a,b}, b→{a,b}, c→{c}.
                Set<T> members = new HashSet<>(component);
                if (!members.isEmpty()) {
                    result.put(elem, members);
                }
            }
        }
        return result;
    }
}
