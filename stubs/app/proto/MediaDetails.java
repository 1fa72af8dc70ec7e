// Stand-in for the generated lite message MediaEvent's mediaDetails field holds (no fields are read).
package app.proto;

final class MediaDetails {
}
