package fr.dorranix.safedelete.travaux
