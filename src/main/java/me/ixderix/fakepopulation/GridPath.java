/*
 * Pathfinding over block coordinates for walking bots, with the caller deciding which cells can be
 * stood on or passed through. nearestGoal moves a target that cannot be stood on to a nearby
 * standable cell. search runs A* from start to goal using four horizontal moves, each of which may
 * also rise or drop one block.
 */
package me.ixderix.fakepopulation;

import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

public final class GridPath {
  public interface Passability {
    boolean canStand(int x,int y,int z);
    /**
     * Defaults to false, so an implementation that does not override it never allows a step up in
     * search.
     */
    default boolean canPass(int x,int y,int z) { return false; }
  }
  public record Node(int x,int y,int z) {}
  /**
   * cost is the path cost so far and score adds the heuristic to it; the queue orders by score.
   */
  private record QueueEntry(Node node,double cost,double score) {}
  private GridPath() {}
  /**
   * Searches square rings of growing radius, five heights per ring from two below to two above,
   * and returns the first standable cell, or null if none lies within maxRadius.
   */
  static Node nearestGoal(Node requested, Passability passability, int maxRadius) {
    if(passability.canStand(requested.x(),requested.y(),requested.z())) return requested;
    for(int r=1;r<=maxRadius;r++) for(int dy=-2;dy<=2;dy++) for(int dx=-r;dx<=r;dx++) for(int dz=-r;dz<=r;dz++) {
      // Skips interior cells so each ring checks only its border; radius 1 gives 8 cells times 5
      // heights, 40 checks.
      if(Math.abs(dx)!=r&&Math.abs(dz)!=r) continue;
      Node candidate=new Node(requested.x()+dx,requested.y()+dy,requested.z()+dz);
      if(passability.canStand(candidate.x(),candidate.y(),candidate.z())) return candidate;
    }
    return null;
  }

  public static List<Node> search(Node start,Node goal,Passability passability,int maxNodes,int searchRadius) {
    // Equal start and goal return an empty path before the bounds are checked, and a failed search
    // also returns an empty list.
    if(start.equals(goal)) return List.of(); if(maxNodes<1||searchRadius<1||maxNodes>100_000||searchRadius>200) throw new IllegalArgumentException("Invalid bounds");
    PriorityQueue<QueueEntry> open=new PriorityQueue<>(Comparator.comparingDouble(QueueEntry::score)); Map<Node,Double> cost=new HashMap<>(); Map<Node,Node> parent=new HashMap<>(); cost.put(start,0D); open.add(new QueueEntry(start,0D,heuristic(start,goal))); int visited=0; int[][] dirs={{1,0},{-1,0},{0,1},{0,-1}};
    // visited counts every polled entry, stale ones included, so maxNodes caps the total number of
    // polls.
    while(!open.isEmpty()&&visited++<maxNodes) {
      // Nodes are queued again rather than updated, so an entry costing more than the best known
      // cost for its node is stale and skipped.
      QueueEntry entry=open.poll(); Node current=entry.node(); if(entry.cost()>cost.getOrDefault(current,Double.POSITIVE_INFINITY)) continue;
      // Walks parents back from the goal, so the path includes the goal but not the start.
      if(current.equals(goal)) { LinkedList<Node> path=new LinkedList<>(); Node c=goal; while(parent.containsKey(c)) { path.addFirst(c); c=parent.get(c);} return path; }
      for(int[] dir:dirs) {
        // Only x and z are kept within searchRadius of the start, and height is not limited; a
        // goal outside that square is never reached.
        int nx=current.x()+dir[0],nz=current.z()+dir[1]; if(Math.abs(nx-start.x())>searchRadius||Math.abs(nz-start.z())>searchRadius) continue;
        for(int dy=1;dy>=-1;dy--) {
          // A step up also needs passable space two blocks above the current cell.
          int ny=current.y()+dy; if(!passability.canStand(nx,ny,nz)||(dy>0&&!passability.canPass(current.x(),current.y()+2,current.z()))) continue;
          // A flat step costs 1, a step up 1.65 and a step down 1.2, so up then flat totals 2.65;
          // a route that only ties the best known cost is not recorded.
          Node next=new Node(nx,ny,nz); double nextCost=entry.cost()+1D+(dy==1?0.65D:dy==-1?0.2D:0D); if(nextCost>=cost.getOrDefault(next,Double.POSITIVE_INFINITY)) continue;
          cost.put(next,nextCost); parent.put(next,current); open.add(new QueueEntry(next,nextCost,nextCost+heuristic(next,goal)));
        }
      }
    }
    return List.of();
  }
  /**
   * Vertical distance is weighted 0.2, the least a step down adds, so the estimate never exceeds the
   * cheapest path. For example, (0,0,0) to (3,2,4) gives 3+4+0.4 = 7.4.
   */
  static double heuristic(Node a,Node b) { return Math.abs(a.x()-b.x())+Math.abs(a.z()-b.z())+Math.abs(a.y()-b.y())*0.2D; }
}
