/**
 * Holds a silhouette's point list, a completion flag toggled by completed and notcompleted, and a
 * view direction. setViewdir copies the vector's components into the owned Vector3d, while list
 * and viewdir hand out the live objects.
 */
class Silhouette
{

    protected Point3dList _list;
    protected boolean _is_complete;
    protected javax.vecmath.Vector3d _viewdir;


    public Silhouette ()
    {
        _list = new Point3dList();
        _is_complete = false;
        _viewdir = new javax.vecmath.Vector3d();
    } // constructor



    public void completed ()
    {
        _is_complete = true;
    }


    public boolean isComplete ()
    {
        return _is_complete;
    }


    public Point3dList list ()
    {
        return _list;
    }


    public void notcompleted ()
    {
        _is_complete = false;
    }


    public void setViewdir ( javax.vecmath.Vector3d v )
    {
        _viewdir.set( v );
    }


    public javax.vecmath.Vector3d viewdir () { return _viewdir; }

} // Silhouette
