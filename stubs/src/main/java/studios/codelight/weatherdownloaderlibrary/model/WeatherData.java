/*
 * Stand-in for the weather downloader library's WeatherData: the parts of a current-weather answer
 * its caller reads (conditions, and the temperature in Kelvin as the server wrote it).
 */
package studios.codelight.weatherdownloaderlibrary.model;

public class WeatherData {

    public static class Weather {
        private final String main;
        private final String description;

        public Weather(String main, String description) {
            this.main = main;
            this.description = description;
        }

        public String getMain() {
            return main;
        }

        public String getDescription() {
            return description;
        }
    }

    public static class Main {
        private final String temp;

        public Main(String temp) {
            this.temp = temp;
        }

        public String getTemp() {
            return temp;
        }
    }

    private final Weather[] weather;
    private final Main main;

    public WeatherData(Weather[] weather, Main main) {
        this.weather = weather;
        this.main = main;
    }

    public Weather[] getWeather() {
        return weather;
    }

    public Main getMain() {
        return main;
    }
}
