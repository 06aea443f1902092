package net.dalbero.iris.model;

/**
 * A remote collected on the Dalbero server
 */
public class CollectRemote {
}
