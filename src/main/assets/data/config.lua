-- Game settings, read by the scripts from files/data/config.lua once MoaiActivity copies it there.
return {}
