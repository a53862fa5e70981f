/**
 * Only nodes at level 8092 are acted on: they render their children with a null argument.
 */
public class EventDispatcher {
    public static void dispatch(PooledNode node) {
        switch (node.level) {
            case 8092:
                node.renderChildren(null);
                return;
            default:
                return;
        }
    }
}
