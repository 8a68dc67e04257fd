/*
 * Exercises GridPath's two static helpers on one small world: a floor at y 0 cut by a wall at x =
 * 2 that is open only from z = 5 upward. nearestGoal moves a goal that cannot be stood on to a
 * standable cell within a radius, or gives null. search returns the walked cells from start to
 * goal within a node budget and a box size, or an empty list. Both helpers read the world only
 * through the same Passability callback.
 */
package me.ixderix.fakepopulation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import me.ixderix.fakepopulation.GridPath.Node;
import me.ixderix.fakepopulation.GridPath.Passability;

class GridPathTest {
    /** A floor at y 0 with a wall along x = 2 (z -5..5) and one gap at z = 5. */
    static final Passability FLOOR = (x, y, z) -> y == 0 && !(x == 2 && z < 5);

    @Test
    void aBlockedGoalMovesToTheNearestRingAndNoneWithinTheRadiusGivesNull() {
        // A goal that can already be stood on comes back unchanged.
        assertEquals(new Node(0, 0, 0), GridPath.nearestGoal(new Node(0, 0, 0), FLOOR, 1));
        Node moved = GridPath.nearestGoal(new Node(2, 0, 0), FLOOR, 3);
        // With radius 3 the answer still lies on the first ring around (2,0,0), such as (1,0,0) or
        // (3,0,0), so nearer rings are tried before farther ones.
        assertTrue(FLOOR.canStand(moved.x(), moved.y(), moved.z()) && Math.abs(moved.x() - 2) <= 1 && Math.abs(moved.z()) <= 1, "" + moved);
        Node below = GridPath.nearestGoal(new Node(0, 2, 0), FLOOR, 1);
        // Starting two cells above the floor, the answer drops to y 0 but lies one column out, not
        // straight below.
        assertTrue(below.y() == 0 && Math.max(Math.abs(below.x()), Math.abs(below.z())) == 1, "two above the floor: " + below);
        assertNull(GridPath.nearestGoal(new Node(0, 5, 0), FLOOR, 3), "five above: nothing within reach");
        // The only standable cells are 3 columns from the goal and the radius is 2, so the result
        // is null rather than a cell outside the radius.
        assertNull(GridPath.nearestGoal(new Node(2, 0, 0), (x, y, z) -> Math.abs(x - 2) == 3 && y == 0, 2));
    }

    @Test
    void searchGoesRoundTheWallWithinItsBudgetAndStepsUpOnlyWithHeadroom() {
        List<Node> path = GridPath.search(new Node(0, 0, 0), new Node(4, 0, 0), FLOOR, 650, 28);
        assertEquals(new Node(4, 0, 0), path.get(path.size() - 1));
        assertTrue(path.contains(new Node(2, 0, 5)), "through the gap");
        // Worked count: z 0→5 is 5 steps, x 0→4 is 4, and z 5→0 is 5, giving 14 cells; the start
        // cell is not in the list.
        assertEquals(14, path.size(), "shortest way round");
        for (int i = 1; i < path.size(); i++)
            assertEquals(1, Math.abs(path.get(i).x() - path.get(i - 1).x()) + Math.abs(path.get(i).z() - path.get(i - 1).z()));
        assertTrue(GridPath.search(new Node(0, 0, 0), new Node(4, 0, 0), FLOOR, 20, 28).isEmpty(), "budget too small");
        // A box size of 4 cannot reach the gap at z = 5, so the search fails as a whole rather
        // than returning part of a path.
        assertTrue(GridPath.search(new Node(0, 0, 0), new Node(4, 0, 0), FLOOR, 650, 4).isEmpty(), "gap outside the search box");
        // A budget of zero is rejected up front instead of returning an empty path.
        assertThrows(IllegalArgumentException.class, () -> GridPath.search(new Node(0, 0, 0), new Node(4, 0, 0), FLOOR, 0, 28));

        Passability step = new Passability() {
            public boolean canStand(int x, int y, int z) { return x == 0 && y == 0 && z == 0 || x == 1 && y == 1 && z == 0; }
            // Only the cells at x 0, y 2 are blocked, which is the headroom above the start that a
            // step up to y 1 needs.
            public boolean canPass(int x, int y, int z) { return !(x == 0 && y == 2); }
        };
        assertTrue(GridPath.search(new Node(0, 0, 0), new Node(1, 1, 0), step, 650, 28).isEmpty(), "no headroom to jump");
        // Once the headroom is clear, the one-block step up is a single move, and the list holds
        // only the goal.
        assertEquals(List.of(new Node(1, 1, 0)), GridPath.search(new Node(0, 0, 0), new Node(1, 1, 0), new Passability() {
            public boolean canStand(int x, int y, int z) { return step.canStand(x, y, z); }
            public boolean canPass(int x, int y, int z) { return true; }
        }, 650, 28));
    }
}
