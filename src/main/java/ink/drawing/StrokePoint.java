package ink.drawing;

    /* Holding class for the stroke point info.  For simplicity just a data structure */

final public class StrokePoint {
        /* x location of the point */
        public float x;
        /* y location of the point */
        public float y;
        /* radius of the dot drawn at this point */
        public float radius;
        /* the pressure of the point */
        public float pressure;
        /* event time of the point */
        public long time;

        public boolean interpolated;

        /**
         * Argument order is pressure, then radius, unlike the field order. Swapping them silently
         * changes dot sizes.
         */
        public StrokePoint(float x, float y, float pressure, float radius,long time, boolean interpolated){
            this.x = x;
            this.y = y;
            this.radius = radius;
            this.pressure = pressure;
            this.time = time;
            this.interpolated=interpolated;
        }

    }
