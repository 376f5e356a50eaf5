package cydania.g360.map.clustering;

import static org.junit.Assert.assertEquals;

import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.algo.NonHierarchicalDistanceBasedAlgorithm;

import cydania.g360.map.clustering.markers.AddressMarker;
import cydania.g360.map.clustering.markers.ClusterMarker;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Test;

public class MarkerClusteringTest {

	@Test
	public void nearMarkersShareAClusterUntilZoomedIn() {
		NonHierarchicalDistanceBasedAlgorithm<ClusterMarker> algorithm = new NonHierarchicalDistanceBasedAlgorithm<>();
		// two addresses about 13 m apart, a third one 44 km to the north
		algorithm.addItem(new AddressMarker(48.1000, 11.5000, "A"));
		algorithm.addItem(new AddressMarker(48.1001, 11.5001, "B"));
		algorithm.addItem(new AddressMarker(48.5000, 11.5000, "C"));

		assertEquals(List.of(1, 2), sizes(algorithm.getClusters(10)));
		assertEquals(List.of(1, 1, 1), sizes(algorithm.getClusters(21)));
	}

	private static List<Integer> sizes(Set<? extends Cluster<ClusterMarker>> clusters) {
		List<Integer> sizes = new ArrayList<>();
		for (Cluster<ClusterMarker> cluster : clusters) {
			sizes.add(cluster.getSize());
		}
		sizes.sort(null);
		return sizes;
	}
}
