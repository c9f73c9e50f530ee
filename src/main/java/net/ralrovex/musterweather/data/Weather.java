/*
 * Describes a single weather reading by date, temperature, maximum, minimum and a condition Type,
 * and is stored inside City through default Java serialisation. The nested Type enum does the
 * translating: getFromString folds condition keywords such as clear-day or thunderstorm into one
 * of nine categories. The other static methods turn a category, often with a temperature and a
 * night flag, into Android string or drawable resource ids. The widget picture method also reads
 * the device calendar and a random number, so it can return different ids for the same arguments.
 */
package net.ralrovex.musterweather.data;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

import net.ralrovex.musterweather.R;

public class Weather implements Serializable {

    /**
     * Each switch below lists all nine constants, so adding a constant means adding a case to
     * every method, or that constant falls to the method's starting or default value.
     */
    public enum Type {

        CLEAR, RAIN, SNOW, SLEET, WIND, FOG, CLOUDY, PARTLY_CLOUDY, STORM, ;

        /**
         * Matching ignores case but otherwise needs an exact keyword, with no trimming, so " rain"
         * or "light-rain" reaches the final branch. A null s throws NullPointerException at the
         * first comparison. Both clear-day and clear-night become CLEAR, so the day or night part
         * is lost here, and the icon methods take it as a separate flag instead.
         */
        public static Type getFromString(String s) {
            Type t;

            if (s.equalsIgnoreCase("clear-day")) {
                t = CLEAR;
            } else if (s.equalsIgnoreCase("clear-night")) {
                t = CLEAR;
            } else if (s.equalsIgnoreCase("rain")) {
                t = RAIN;
            } else if (s.equalsIgnoreCase("snow")) {
                t = SNOW;
            } else if (s.equalsIgnoreCase("sleet") || s.equalsIgnoreCase("hail")) {
                t = SLEET;
            } else if (s.equalsIgnoreCase("wind")) {
                t = WIND;
            } else if (s.equalsIgnoreCase("fog")) {
                t = FOG;
            } else if (s.equalsIgnoreCase("cloudy")) {
                t = CLOUDY;
            } else if (s.equalsIgnoreCase("storm") || s.equalsIgnoreCase("thunderstorm") || s.equalsIgnoreCase("tornado")) {
                t = STORM;
            } else {
                // anything unrecognised is treated as partly cloudy
                t = PARTLY_CLOUDY;
            }

            return t;
        }

        /**
         * Each of the nine constants has its own case and string, and a constant without a case
         * would keep the starting 0. A null t throws NullPointerException at the switch.
         */
        public static int getStringResource(Type t) {
            int string = 0;

            switch (t) {
                case CLEAR:
                    string = R.string.clear;
                    break;

                case RAIN:
                    string = R.string.rain;
                    break;

                case WIND:
                    string = R.string.wind;
                    break;

                case FOG:
                    string = R.string.fog;
                    break;
                    
                case CLOUDY:
                    string = R.string.cloudy;
                    break;

                case PARTLY_CLOUDY:
                    string = R.string.partly_cloudy;
                    break;

                case SNOW:
                    string = R.string.snow;
                    break;

                case STORM:
                    string = R.string.storm;
                    break;

                case SLEET:
                    string = R.string.sleet;
                    break;
            }

            return string;
        }

        /**
         * Night changes only CLEAR and PARTLY_CLOUDY; every other category gets the same icon by
         * day and by night. Example: PARTLY_CLOUDY with night true gives ic_cloudy_night, and with
         * night false gives ic_partly_cloudy.
         */
        public static int getIconFromEnum(Type t, boolean night) {
            int icon = R.drawable.ic_clear;

            switch (t) {
                case CLEAR:
                    if (night) {
                        icon = R.drawable.ic_clear_night;
                    } else {
                        icon = R.drawable.ic_clear;
                    }
                    break;

                case RAIN:
                    icon = R.drawable.ic_rain;
                    break;

                case WIND:
                    icon = R.drawable.ic_wind;
                    break;

                case FOG:
                    icon = R.drawable.ic_fog;
                    break;

                case CLOUDY:
                    icon = R.drawable.ic_cloudy;
                    break;

                case PARTLY_CLOUDY:
                    if (!night) {
                        icon = R.drawable.ic_partly_cloudy;
                    } else {
                        icon = R.drawable.ic_cloudy_night;
                    }
                    break;

                case SNOW:
                    icon = R.drawable.ic_snow;
                    break;

                // STORM and SLEET have no icon of their own and share the rain icon with RAIN.
                case STORM:
                case SLEET:
                    icon = R.drawable.ic_rain;
                    break;
            }

            return icon;
        }

        /**
         * Maps every category and night flag to the same drawable as getIconFromEnum, case for
         * case, so the two return equal ids for any input.
         */
        public static int getWidgetIconFromEnum(Type t, boolean night) {
            int icon = R.drawable.ic_clear;

            switch (t) {
                case CLEAR:
                    if (night) {
                        icon = R.drawable.ic_clear_night;
                    } else {
                        icon = R.drawable.ic_clear;
                    }
                    break;

                case RAIN:
                    icon = R.drawable.ic_rain;
                    break;

                case WIND:
                    icon = R.drawable.ic_wind;
                    break;

                case FOG:
                    icon = R.drawable.ic_fog;
                    break;

                case CLOUDY:
                    icon = R.drawable.ic_cloudy;
                    break;

                case PARTLY_CLOUDY:
                    if (!night) {
                        icon = R.drawable.ic_partly_cloudy;
                    } else {
                        icon = R.drawable.ic_cloudy_night;
                    }
                    break;

                case SNOW:
                    icon = R.drawable.ic_snow;
                    break;

                case STORM:
                case SLEET:
                    icon = R.drawable.ic_rain;
                    break;
            }

            return icon;
        }

        /**
         * Picks a widget picture in two stages. First the device calendar at the moment of the
         * call, not the city's time zone, is checked against three date windows, and inside a
         * window the window alone decides while t, temp and night are ignored. Outside the
         * windows, night selects the night set for any category, and by day the category and
         * temperature choose a set. In every set rand picks one of four slots.
         */
        public static int getWidgetCharacterFromEnum(Type t, double temp, boolean night) {
            int image = 0;

            // Math.random returns a value from 0 up to but not including 1, so the cast gives 0,
            // 1, 2 or 3 with equal chance. Where the last branch repeats the drawable of rand 0,
            // that drawable comes up half the time; in the new-year set, for example, lakotnik_ny
            // is chosen for both 0 and 3.
            int rand = (int) (Math.random() * 4);
            // Calendar.getInstance uses the device's default time zone and locale and the current
            // time.
            Calendar cal = Calendar.getInstance();

            // This range is 27 December to 1 January, the next is 10 to 26 December, and the one
            // after is 10 to 16 February.
            if ((cal.get(Calendar.MONTH) == Calendar.DECEMBER && cal.get(Calendar.DAY_OF_MONTH) >= 27)
                    || (cal.get(Calendar.MONTH) == Calendar.JANUARY && cal.get(Calendar.DAY_OF_MONTH) == 1)) {
                if (rand == 0) {
                    image = R.drawable.lakotnik_ny;
                } else if (rand == 1) {
                    image = R.drawable.trdonja_ny;
                } else if (rand == 2) {
                    image = R.drawable.zvitorepec_ny;
                } else {
                    image = R.drawable.lakotnik_ny;
                }
            } else if (cal.get(Calendar.MONTH) == Calendar.DECEMBER && (cal.get(Calendar.DAY_OF_MONTH) >= 10 && cal.get(Calendar.DAY_OF_MONTH) <= 26)) {
                if (rand == 0) {
                    image = R.drawable.lakotnik_bozic;
                } else if (rand == 1) {
                    image = R.drawable.trdonja_bozic;
                } else if (rand == 2) {
                    image = R.drawable.zvitorepec_bozic;
                } else {
                    image = R.drawable.lakotnik_bozic;
                }
            } else if (cal.get(Calendar.MONTH) == Calendar.FEBRUARY && (cal.get(Calendar.DAY_OF_MONTH) >= 10 && cal.get(Calendar.DAY_OF_MONTH) <= 16)) {
                if (rand == 0) {
                    image = R.drawable.lakotnik_valentinovo;
                } else if (rand == 1) {
                    image = R.drawable.trdonja_valentinovo;
                } else if (rand == 2) {
                    image = R.drawable.zvitorepec_valentinovo;
                } else {
                    image = R.drawable.lakotnik_valentinovo;
                }
            } else {
                if (!night) {
                    switch (t) {
                        case CLEAR:
                        case WIND:
                            // The strict comparisons split temperature into three bands: above 19,
                            // above 10 up to 19, and 10 or below. Example: 19.0 lands in the
                            // middle band and 10.0 in the lowest.
                            if (temp > 19) {
                                if (rand == 0) {
                                    image = R.drawable.lakotnik_soncno;
                                } else if (rand == 1) {
                                    image = R.drawable.trdonja_soncno;
                                } else if (rand == 2) {
                                    image = R.drawable.zvitorepec_soncno;
                                } else {
                                    image = R.drawable.gulikoza_soncno;
                                }
                            } else if (temp > 10) {
                                if (rand == 0) {
                                    image = R.drawable.lakotnik_semi;
                                } else if (rand == 1) {
                                    image = R.drawable.trdonja_semi;
                                } else if (rand == 2) {
                                    image = R.drawable.zvitorepec_semi;
                                } else {
                                    image = R.drawable.gulikoza_semi;
                                }
                            } else {
                                // In the cold band the fourth slot repeats the rand 0 drawable, so
                                // no gulikoza picture appears in that band.
                                if (rand == 0) {
                                    image = R.drawable.lakotnik_hladno;
                                } else if (rand == 1) {
                                    image = R.drawable.trdonja_hladno;
                                } else if (rand == 2) {
                                    image = R.drawable.zvitorepec_hladno;
                                } else {
                                    image = R.drawable.lakotnik_hladno;
                                }
                            }
                            break;

                        // Rain, sleet and storm share one set whatever the temperature, and snow
                        // below likewise ignores temperature.
                        case RAIN:
                        case SLEET:
                        case STORM:
                            if (rand == 0) {
                                image = R.drawable.lakotnik_dez;
                            } else if (rand == 1) {
                                image = R.drawable.trdonja_dez;
                            } else if (rand == 2) {
                                image = R.drawable.zvitorepec_dez;
                            } else {
                                image = R.drawable.gulikoza_dez;
                            }
                            break;

                        case SNOW:
                            if (rand == 0) {
                                image = R.drawable.lakotnik_sneg;
                            } else if (rand == 1) {
                                image = R.drawable.trdonja_sneg;
                            } else if (rand == 2) {
                                image = R.drawable.zvitorepec_sneg;
                            } else {
                                image = R.drawable.gulikoza_sneg;
                            }
                            break;

                        // These three categories use the same three temperature bands as clear and
                        // wind. They differ only in the warm band's set and share the middle and
                        // cold sets.
                        case FOG:
                        case CLOUDY:
                        case PARTLY_CLOUDY:
                            if (temp > 19) {
                                if (rand == 0) {
                                    image = R.drawable.lakotnik_oblacno;
                                } else if (rand == 1) {
                                    image = R.drawable.trdonja_oblacno;
                                } else if (rand == 2) {
                                    image = R.drawable.zvitorepec_oblacno;
                                } else {
                                    image = R.drawable.gulikoza_oblacno;
                                }
                            } else if (temp > 10) {
                                if (rand == 0) {
                                    image = R.drawable.lakotnik_semi;
                                } else if (rand == 1) {
                                    image = R.drawable.trdonja_semi;
                                } else if (rand == 2) {
                                    image = R.drawable.zvitorepec_semi;
                                } else {
                                    image = R.drawable.gulikoza_semi;
                                }
                            } else {
                                if (rand == 0) {
                                    image = R.drawable.lakotnik_hladno;
                                } else if (rand == 1) {
                                    image = R.drawable.trdonja_hladno;
                                } else if (rand == 2) {
                                    image = R.drawable.zvitorepec_hladno;
                                } else {
                                    image = R.drawable.lakotnik_hladno;
                                }
                            }
                            break;

                        default:
                            if (temp > 19) {
                                if (rand == 0) {
                                    image = R.drawable.lakotnik_soncno;
                                } else if (rand == 1) {
                                    image = R.drawable.trdonja_soncno;
                                } else if (rand == 2) {
                                    image = R.drawable.zvitorepec_soncno;
                                } else {
                                    image = R.drawable.gulikoza_soncno;
                                }
                            } else if (temp > 10) {
                                if (rand == 0) {
                                    image = R.drawable.lakotnik_semi;
                                } else if (rand == 1) {
                                    image = R.drawable.trdonja_semi;
                                } else if (rand == 2) {
                                    image = R.drawable.zvitorepec_semi;
                                } else {
                                    image = R.drawable.gulikoza_semi;
                                }
                            } else {
                                if (rand == 0) {
                                    image = R.drawable.lakotnik_hladno;
                                } else if (rand == 1) {
                                    image = R.drawable.trdonja_hladno;
                                } else if (rand == 2) {
                                    image = R.drawable.zvitorepec_hladno;
                                } else {
                                    image = R.drawable.lakotnik_hladno;
                                }
                            }
                            break;
                    }
                } else {
                    // At night neither category nor temperature matters; only rand decides.
                    if (rand == 0) {
                        image = R.drawable.lakotnik_noc;
                    } else if (rand == 1) {
                        image = R.drawable.trdonja_noc;
                    } else if (rand == 2) {
                        image = R.drawable.zvitorepec_noc;
                    } else {
                        image = R.drawable.gulikoza_noc;
                    }
                }
            }

            return image;
        }

        /**
         * Rain, sleet and storm share one background pair and snow has its own pair. For clear,
         * wind, fog, cloudy and partly cloudy, temperature decides between a warm picture and the
         * shared jesen pair, and each choice has a day and a night variant picked by the night
         * flag. Example: CLOUDY at 25 at night gives delno_jasno_noc, and at 15 gives jesen_noc.
         */
        public static int getWidgetBackgroundFromEnum(Type t, double temp, boolean night) {
            int icon = R.drawable.soncno_noc;

            switch (t) {
                case CLEAR:
                case WIND:
                    // There is one threshold here: above 19 is warm, and 19 or below uses the
                    // jesen pair, unlike the three bands of the picture method.
                    if (temp > 19) {
                        if (night) {
                            icon = R.drawable.soncno_noc;
                        } else {
                            icon = R.drawable.soncno;
                        }
                    } else {
                        if (night) {
                            icon = R.drawable.jesen_noc;
                        } else {
                            icon = R.drawable.jesen;
                        }
                    }
                    break;

                case RAIN:
                case SLEET:
                case STORM:
                    if (night) {
                        icon = R.drawable.dezuje_noc;
                    } else {
                        icon = R.drawable.dezuje;
                    }
                    break;

                case SNOW:
                    if (night) {
                        icon = R.drawable.sneg2_noc;
                    } else {
                        icon = R.drawable.sneg2;
                    }
                    break;

                case FOG:
                case CLOUDY:
                case PARTLY_CLOUDY:
                    if (temp > 19) {
                        if (night) {
                            icon = R.drawable.delno_jasno_noc;
                        } else {
                            icon = R.drawable.delno_jasno;
                        }
                    } else {
                        if (night) {
                            icon = R.drawable.jesen_noc;
                        } else {
                            icon = R.drawable.jesen;
                        }
                    }
                    break;

                default:
                    if (temp > 19) {
                        if (night) {
                            icon = R.drawable.soncno_noc;
                        } else {
                            icon = R.drawable.soncno;
                        }
                    } else {
                        if (night) {
                            icon = R.drawable.jesen_noc;
                        } else {
                            icon = R.drawable.jesen;
                        }
                    }
                    break;
            }

            return icon;
        }

        /**
         * Chooses the larger banner, which has no night variant. Temperature matters only for
         * CLEAR, where above 5 gives ic_banner_sun and exactly 5 or below gives the winter banner.
         * CLOUDY and PARTLY_CLOUDY share the partly cloudy banner, while rain, sleet and storm use
         * ic_banner_cloudy.
         */
        public static int getBackgroundFromEnum(Type t, double temp) {
            int icon = R.drawable.ic_banner_sun;

            switch (t) {
                case CLEAR:
                    if (temp > 5) {
                        icon = R.drawable.ic_banner_sun;
                    } else {
                        icon = R.drawable.ic_banner_sun_winter;
                    }
                    break;

                case WIND:
                    icon = R.drawable.ic_banner_wind;
                    break;

                case FOG:
                    icon = R.drawable.ic_banner_fog;
                    break;

                case CLOUDY:
                case PARTLY_CLOUDY:
                    icon = R.drawable.ic_banner_partly_cloudy;
                    break;

                case RAIN:
                case SLEET:
                case STORM:
                    icon = R.drawable.ic_banner_cloudy;
                    break;

                case SNOW:
                    icon = R.drawable.ic_banner_snow;
                    break;
            }

            return icon;
        }
    }
    /**
     * Nothing here sets a default beyond Java's own, so date and type stay null and the
     * temperatures stay 0.0 until set. Passing a null type to the Type methods throws at their
     * switch.
     */
    private Date date;
    private double temperature;
    private double temperatureMax;
    private double temperatureMin;
    private Type type;

    public double getTemperature() {
        return temperature;
    }

    public void setTemperature(double temperature) {
        this.temperature = temperature;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public double getTemperatureMax() {
        return temperatureMax;
    }

    public void setTemperatureMax(double temperatureMax) {
        this.temperatureMax = temperatureMax;
    }

    public double getTemperatureMin() {
        return temperatureMin;
    }

    public void setTemperatureMin(double temperatureMin) {
        this.temperatureMin = temperatureMin;
    }
    
    /**
     * Must read what writeObject writes, in the same order; both only delegate to the default
     * form.
     */
    private void readObject(ObjectInputStream in) throws ClassNotFoundException,
            IOException {
        in.defaultReadObject();
    }

    /**
     * Writes exactly what default serialisation would: fields by name and the enum by its constant
     * name. Renaming a field or a Type constant therefore breaks reading saved cities, and no
     * serialVersionUID is declared here either.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
    }
}
