/** Marker interface: declares nothing, no implementing class uses a member of it. */
public interface KeyHandler {}
