package unnamed;

/** Fighter's name for Game: holds nothing. */
class World extends Game {
}
