/*
 * Keeps up to 50 hit areas, each an id with either a rectangle or a circle, and finds which one a
 * touch point falls on. Adding an id that already exists updates it in place, and adds beyond the
 * limit are dropped. Removal moves the last entry into the freed slot, so insertion order is not
 * kept.
 */
package com.selvodex.sbc;

import android.graphics.RectF;

class SpotClass 
{
     final static int MAXNUM = 50;
     /**
      * Parallel arrays: entry i is rect[i] with id[i], and only the first num entries are live.
      */
     RectF rect[] = new RectF[MAXNUM];
     int id[] = new int[MAXNUM];
     int num = 0;

     void clear()
     {
    	      // Only resets the count; later adds put new RectF objects into the reused slots.
    	      num = 0;
     }
     
     void add(int id, float l, float t, float r, float b)
     {
    	      int i;

    	      for (i = 0; i < num; i++)
    	      {
    	    	      if (this.id[i] == id)
    	    	      {
    	    	    	      rect[i].set(l,t,r,b);
    	    	    	      return;
    	    	      }
    	      }

    	      if (num < MAXNUM)
    	      {
    	    	      rect[num] = new RectF(l,t,r,b);
    	    	      this.id[num++] = id;
    	      }
     }

     void add(int id, RectF r)
     {
    	      add(id,r.left,r.top,r.right,r.bottom);
     }

     // A circular spot is stored as (x, y, 1/r^2, 0); bottom == 0 marks it as a circle.
     void add(int id, float x, float y, float r)
     {
    	      int i;

    	      for (i = 0; i < num; i++)
    	      {
    	    	      if (this.id[i] == id)
    	    	      {
    	    	    	      rect[i].set(x,y,1.0f/(r*r),0);
    	    	    	      return;
    	    	      }
    	      }

    	      if (num < MAXNUM)
    	      {
    	    	      rect[num] = new RectF(x,y,1.0f/(r*r),0);
    	    	      this.id[num++] = id;
    	      }
     }
     
     void del(int id)
     {
    	      int i;
    	      
    	      for (i = 0; i < num; i++)
    	    	      if (this.id[i] == id)
    	    	      {
    	    	    	      // The last entry fills slot i; because find scans from the end, this
    	    	    	      // can change which overlapping spot wins.
    	    	    	      num--;
    	    	    	      rect[i] = rect[num];
    	    	    	      this.id[i] = this.id[num];
    	    	    	      break;
    	    	      }
     }
     
     // Searches from the most recently added spot; the closest circle wins unless a
     // rectangle is hit first while no circle is very close.
     int find(float x, float y)
     {
    	      int id = -1;
    	      // dmin starts at 1 because a circle's scaled squared distance is below 1 only when
    	      // the point lies inside it.
    	      float dmin = 1;
    	      
    	      int i;
    	      for (i=num-1; i>=0; i--)
    	      {
    	    	      float rr;
    	    	      if (rect[i].bottom != 0)
    	    	      {
    	    	    	      if (rect[i].contains(x,y))
    	    	    	      {
    	    	    	    	      // 0.0625 is (1/4)^2: a circle already found beats this
    	    	    	    	      // rectangle only if the point lies within a quarter of its
    	    	    	    	      // radius from its centre.
    	    	    	    	      if (dmin < 0.0625) 
    	    	    	    	    	      return id;
    	    	    	    	      return this.id[i];
    	    	    	      }
    	    	    	      continue;
    	    	      }
	    	    	      
	    	      rr = rect[i].left-x;
	    	      float rlt = rr * rr;
	    	      rr = rect[i].top-y;
	    	      // Squared distance times 1/r^2: with r = 10 and the point 5 away, 25 * 0.01 =
	    	      // 0.25, inside the circle but not close enough to overrule a rectangle.
	    	      rlt = (rlt + rr * rr) * rect[i].right;
	    	      if (rlt < dmin)
	    	      {
	    	    	      dmin = rlt;
	    	    	      id = this.id[i];
	    	      }
    	      }

    	      return id;
     }
}
