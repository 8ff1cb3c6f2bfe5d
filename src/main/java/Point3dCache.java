import javax.vecmath.Point3d;

/**
 * Buckets points by x into 100 lists so proximity tests scan only three buckets instead of every
 * point.
 */
public class Point3dCache {
    Point3dList[] _cache;
    int CACHE_SIZE = 100;
    double _interval;
    Point3dIterator _prox_iter;

    // interval: desired proximity test resolution
    Point3dCache(double interval) {
        _cache = new Point3dList[CACHE_SIZE];
        for(int i=0; i<CACHE_SIZE; i++)
            _cache[i] = new Point3dList();
        _interval=interval;

        _prox_iter = new Point3dIterator(new Point3dList());
    }


    public void add(Point3dList list) {
        Point3dIterator pt_iter = new Point3dIterator(list);
        for(pt_iter.init(); !pt_iter.isDone(); pt_iter.incr())
            add(pt_iter.curr());
    }

    public void add(Point3d p) {
        _cache[key(p)].add(p);
    }

    public void clear() {
        for(int i=0; i<CACHE_SIZE; i++)
            _cache[i].clear();
    }

    /**
     * Example: interval 0.5, x = -0.3 gives floor(-0.6) = -1, % 100 = -1, corrected to 99. Widely
     * spaced x values wrap and share buckets.
     */
    protected int key(Point3d p) {
        // deal with negative coords with clumsy mod (mod(-1, 10) = mod(9, 10))
        int key = (int)Math.floor(1/_interval*p.x)%CACHE_SIZE;
        if(key < 0)
            key += CACHE_SIZE;
        return key;
    }

    public void print() {
        for(int i=0; i<CACHE_SIZE; i++)
            System.out.println(_cache[i].num());
    }


    /**
     * A point within _interval in x lands in its own bucket or a neighbour, so three buckets cover
     * the distance test. Buckets 0 and 99 count as neighbours through the wrap.
     */
    public boolean proximityTest(Point3d p) {
        // check for proximity to points whose keys are in the set
        // {key, key-1, key+1} to deal with edge problems
        // this scheme is a lousy approximation to a delaunay triangulation
        // in terms of space partitioning performance efficiency

        // test cache[key]
        int key = key(p);
        // Reuses one iterator, so this method is not reentrant.
        _prox_iter.setList(_cache[key]);
        for(_prox_iter.init(); !_prox_iter.isDone(); _prox_iter.incr()) {
            if( _prox_iter.curr().distance(p) < _interval)
                return true;
        }

        // test cache[key-1]
        int prev_key = key - 1;
        if(prev_key == -1)
            prev_key = CACHE_SIZE - 1;
        _prox_iter.setList(_cache[prev_key]);
        for(_prox_iter.init(); !_prox_iter.isDone(); _prox_iter.incr()) {
            if( _prox_iter.curr().distance(p) < _interval)
                return true;
        }


        // test cache[key+1]
        int next_key = key + 1;
        if(next_key == CACHE_SIZE)
            next_key = 0;
        _prox_iter.setList(_cache[next_key]);
        for(_prox_iter.init(); !_prox_iter.isDone(); _prox_iter.incr()) {
            if( _prox_iter.curr().distance(p) < _interval)
                return true;
        }

        // no proximities
        return false;
    }


    // invalidates current cache values
    public void setInterval(double interval) {
        // Stored points were keyed with the old interval, so the cache is emptied.
        _interval=interval;
        clear();
    }
}
