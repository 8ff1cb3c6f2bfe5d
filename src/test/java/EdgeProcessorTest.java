import static org.junit.Assert.*;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.junit.Test;

public class EdgeProcessorTest {

    @Test(timeout = 60000)
    public void eachPointTestedWhileNarrowingAVisibilityChangeKeepsItsOwnResult() throws Exception {
        // One blob at level 0.5: a sphere of radius 1 round the origin, seen along -z.
        BlobList list = new BlobList();
        list.add(new Blob(new Point3d(), 1));
        EdgeProcessor ep = new EdgeProcessor(new BlobbyFunction3D(list, 0.5));
        ep.start();

        // Behind the sphere: p[0] to p[6] lie outside its outline, p[7] and p[8] inside it.
        Silhouette s = new Silhouette();
        for (int i = 0; i <= 8; i++) s.list().add(new Point3d(-2.3 + 0.2 * i, 0, -3));
        s.setViewdir(new Vector3d(0, 0, -1));
        s.completed();
        ep.addNewEdge(s);
        RunningIllus3D.waitFor("the processed edge", () -> ep._edges.num() > 0);

        int[] vis = ep._edges.getFirst()._ptvis;
        assertEquals(0, vis[4]);
        assertEquals(0, vis[6]);
        assertEquals(1, vis[7]);
        assertEquals(1, vis[8]);
    }
}
