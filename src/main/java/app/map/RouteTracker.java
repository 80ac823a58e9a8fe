/*
 * Shared route state for checkpoint nodes, used by every vehicle through static fields. loadNodes
 * reads the segments and regroups them by grid cell, and loadSequence reads the route order.
 * setLaneCount must then run to remap that order to the regrouped indices and mark the nodes
 * pending. Each frame tryAdvance tests a vehicle against pending nodes, clearing its lane bit on a
 * hit, and updateTarget picks the node to aim for. mode 1 follows the sequence in order, mode 0
 * accepts any pending node, and shapeMode chooses between a line crossing (0) and a box around the
 * centre (1).
 */
package app.map;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Shared route state. Nodes are segments, and bit k of flags[node] marks a node as still pending
 * for lane k.
 */
public final class RouteTracker {

  public static int sequenceLength = 0;
  public static int[] sequence;
  public static int target;
  /**
   * Manhattan distance in map units from the vehicle to the chosen target, or Integer.MAX_VALUE
   * when no lane-0 node is pending.
   */
  public static int bestDistance;
  public static byte mode;
  public static byte shapeMode;
  public static int nodeCount;
  /**
   * Half-width, in map units (posX >> 16), of the box used to detect a hit.
   */
  public static int hitRadius;

  public static int[] startX;
  public static int[] startY;
  public static int[] endX;
  public static int[] endY;
  public static int[] flags;

  /**
   * Maps a node's position in the file to its slot after grouping by cell.
   */
  private static int[] indexMap;

  public static final void clearFlags() {
    for (int i = 0; i < flags.length; i++) {
      flags[i] = 0;
    }
  }

  /**
   * Returns true after at most one gate per call. In mode 1 only the vehicle's next node in
   * sequence is tested. In mode 0 lane 0 scans only the four cells listed in
   * CellIndex.cellIndices, while other lanes scan every node.
   */
  public static final boolean tryAdvance(final Vehicle vehicle) {
    if (mode == 1 && vehicle.progress < sequenceLength) {
      final int node = sequence[vehicle.progress];
      if (crossesSegment(vehicle, node, vehicle.lane)) {
        vehicle.gatesPassed++;
        vehicle.progress++;
        // Only lane 0 moves the shared target.
        if (vehicle.lane == 0 && vehicle.progress < sequenceLength) {
          target = sequence[vehicle.progress];
        }
        return true;
      }
    } else if (mode == 0) {
      if (vehicle.lane == 0) {
        for (int side = 0; side < 4; side++) {
          final int index = CellIndex.cellIndices[side];
          for (int i = 0; i < CellIndex.cellNodeCounts[index]; i++) {
            final int node = CellIndex.cellNodeStarts[index] + i;
            if ((flags[node] & 1) != 0 && crossesSegment(vehicle, node, 0)) {
              vehicle.gatesPassed++;
              return true;
            }
          }
        }
      } else {
        for (int node = 0; node < nodeCount; node++) {
          if ((flags[node] & (1 << vehicle.lane)) != 0
              && crossesSegment(vehicle, node, vehicle.lane)) {
            vehicle.gatesPassed++;
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * Outside ordered mode the target is the pending lane-0 node whose start point is nearest; if
   * none is pending, target keeps its previous value.
   */
  public static final void updateTarget(final Vehicle vehicle) {
    if (mode == 1 && vehicle.progress < sequenceLength) {
      target = sequence[vehicle.progress];
      return;
    }

    final int vehicleX = vehicle.posX >> 16;
    final int vehicleY = vehicle.posY >> 16;
    bestDistance = Integer.MAX_VALUE;
    for (int i = 0; i < sequenceLength; i++) {
      final int node = sequence[i];
      if ((flags[node] & 1) != 0) {
        final int distance =
            Math.abs(vehicleX - startX[node]) + Math.abs(vehicleY - startY[node]);
        if (distance < bestDistance) {
          target = node;
          bestDistance = distance;
        }
      }
    }
  }

  /**
   * Has side effects: it records the vehicle's last node and side, and on a hit it clears the
   * lane's bit from flags.
   */
  public static final boolean crossesSegment(
      final Vehicle vehicle,
      final int node,
      final int lane) {
    int startXValue = startX[node];
    int startYValue = startY[node];
    int endXValue = endX[node];
    int endYValue = endY[node];
    if (shapeMode == 1) {
      final int centerX = (startXValue + endXValue) / 2;
      final int centerY = (startYValue + endYValue) / 2;
      startXValue = centerX;
      startYValue = centerY;
      endXValue = centerX;
      endYValue = centerY;
    }
    boolean crossed = false;

    final int vehicleX = vehicle.posX >> 16;
    final int vehicleY = vehicle.posY >> 16;
    if (shapeMode == 1) {
      // Open box, so a vehicle exactly hitRadius away does not count.
      if (vehicleX > startXValue - hitRadius
          && vehicleX < startXValue + hitRadius
          && vehicleY > startYValue - hitRadius
          && vehicleY < startYValue + hitRadius) {
        crossed = true;
      }
    } else if (shapeMode == 0) {
      final int left = Math.min(startXValue, endXValue);
      final int top = Math.min(startYValue, endYValue);
      final int right = Math.max(startXValue, endXValue);
      final int bottom = Math.max(startYValue, endYValue);
      if (vehicleX < left - hitRadius
          || vehicleX > right + hitRadius
          || vehicleY < top - hitRadius
          || vehicleY > bottom + hitRadius) {
        return false;
      }

      // Which side of the segment the vehicle is on; a change of side means it crossed.
      final int side = (startYValue - endYValue) * (vehicleX - startXValue)
          + (endXValue - startXValue) * (vehicleY - startYValue);
      final boolean currentSide = side >= 0;
      // The first reading near a node only primes lastNode, so a crossing takes two calls for the
      // same node on opposite sides.
      if (vehicle.lastNode == node && vehicle.lastSide != currentSide) {
        crossed = true;
      }
      vehicle.lastNode = node;
      vehicle.lastSide = currentSide;
    }

    if (crossed) {
      // Subtraction clears the bit only when it was set, which the mode 0 loops check before
      // calling.
      flags[node] -= 1 << lane;
      return true;
    }
    return false;
  }

  /**
   * Reads a signed short count, then four shorts per segment. It places segments row by row into
   * gridSize × gridSize cells by their centre, so each cell's nodes are contiguous, starting at
   * cellNodeStarts with cellNodeCounts entries. A segment centred outside the grid gets no slot,
   * so nodeCount can be below rawCount.
   */
  public static final void loadNodes(
      final DataInputStream in,
      final int gridSize,
      final int cellSize,
      final boolean exact)
      throws IOException {
    final int rawCount = in.readShort();
    final int[] sourceStartX = new int[rawCount];
    final int[] sourceStartY = new int[rawCount];
    final int[] sourceEndX = new int[rawCount];
    final int[] sourceEndY = new int[rawCount];
    for (int i = 0; i < rawCount; i++) {
      sourceStartX[i] = in.readShort();
      sourceStartY[i] = in.readShort();
      sourceEndX[i] = in.readShort();
      sourceEndY[i] = in.readShort();
    }

    startX = new int[rawCount];
    startY = new int[rawCount];
    endX = new int[rawCount];
    endY = new int[rawCount];
    flags = new int[rawCount];
    indexMap = new int[rawCount];

    int n = 0;
    for (int row = 0; row < gridSize; row++) {
      for (int col = 0; col < gridSize; col++) {
        CellIndex.cellNodeStarts[row * gridSize + col] = n;
        for (int i = 0; i < rawCount; i++) {
          final int centerX = (sourceStartX[i] + sourceEndX[i]) / 2;
          final int centerY = (sourceStartY[i] + sourceEndY[i]) / 2;
          // Half-open ranges put a centre lying on a cell border into exactly one cell.
          if (centerX >= col * cellSize && centerX < (col + 1) * cellSize
              && centerY >= row * cellSize && centerY < (row + 1) * cellSize) {
            // When exact is false each node collapses to its centre point.
            if (exact) {
              startX[n] = sourceStartX[i];
              startY[n] = sourceStartY[i];
              endX[n] = sourceEndX[i];
              endY[n] = sourceEndY[i];
            } else {
              startX[n] = centerX;
              startY[n] = centerY;
              endX[n] = centerX;
              endY[n] = centerY;
            }
            flags[n] = 0;
            indexMap[i] = n;
            n++;
          }
        }
        CellIndex.cellNodeCounts[row * gridSize + col] =
            n - CellIndex.cellNodeStarts[row * gridSize + col];
      }
    }
    nodeCount = n;
    target = 0;
  }

  public static final void loadSequence(final DataInputStream in)
      throws IOException {
    // readByte is signed, so the length and each index read here range from -128 to 127.
    sequence = new int[in.readByte()];
    for (int i = 0; i < sequence.length; i++) {
      sequence[i] = in.readByte();
    }
    sequenceLength = sequence.length;
  }

  public static final void setLaneCount(final int lanes) {
    // Remaps in place, so sequence must still hold file-order indices when this runs.
    for (int i = 0; i < sequence.length; i++) {
      sequence[i] = indexMap[sequence[i]];
    }

    for (int i = 0; i < flags.length; i++) {
      flags[i] = 0;
    }

    // For example, lanes 3 gives 0b111, pending for lanes 0 to 2. Nodes not in the sequence
    // stay 0.
    final int active = (1 << lanes) - 1;
    for (int i = 0; i < sequenceLength; i++) {
      flags[sequence[i]] = active;
    }
    if (mode == 1) {
      target = sequence[0];
    }
  }

}
